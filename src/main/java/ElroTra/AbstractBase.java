/*
 * An abstract class with no members of its own.
 */
package ElroTra;

public abstract class AbstractBase
{
}
