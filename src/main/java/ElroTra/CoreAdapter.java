/*
 * Declares a package-private subclass of AbstractBase that adds no members.
 */
package ElroTra;

class CoreAdapter extends AbstractBase {}
