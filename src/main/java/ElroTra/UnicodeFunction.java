package ElroTra;

public class UnicodeFunction extends SqlFunction
{
    public UnicodeFunction()
    {
        super("UNICODE", 4, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        if (this.checkArguments(args, true) == false)
            return null;

        return (int)ValueConverter.asString(args[0], (String)null).charAt(0);
    }
}
