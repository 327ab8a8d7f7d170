package ElroTra;

class CoreAdapter extends CoreBase {}
