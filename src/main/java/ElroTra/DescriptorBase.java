package ElroTra;

// Common base of the descriptions of stored procedure and function items.
abstract class DescriptorBase {
}
