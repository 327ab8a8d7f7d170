package ElroTra;

// The settings a TextConverter is made with; the converter keeps them and reads none.
public interface ConversionSettings {
}
