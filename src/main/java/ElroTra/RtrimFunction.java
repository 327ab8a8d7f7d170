package ElroTra;

public class RtrimFunction extends SqlFunction
{
    public RtrimFunction()
    {
        super("RTRIM", 12, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        checkArguments(args);
        return ConfigUtils.rtrim(ValueConverter.asString(args[0], null));
    }
}
