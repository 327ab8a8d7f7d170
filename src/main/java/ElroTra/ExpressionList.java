/*
 * Wraps a fixed array of Condition elements and gives range-checked access to them by index.
 */
package ElroTra;

class ExpressionList extends ExpressionCollection
{
    private Condition[] elements;

    public ExpressionList(Condition[] elements)
    {
        this.elements = elements;
    }

    public int getCount()
    {
        return this.elements.length;
    }

    public Condition getElement(int index) throws QueryException
    {
        // Valid indexes run from 0 to count minus one. With three elements, index 3 or -1 raises
        // QueryException code 3, whose message holds the index.
        if (index > -1 && index < this.getCount())
            return this.elements[index];
        else
        {
            throw new QueryException(
                3,
                ConfigUtils.format(
                    "The index '{0}' is out of range.",
                    Integer.valueOf(index)));
        }
    }
}
