package ElroTra;
