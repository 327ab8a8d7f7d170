package ElroTra;

// The engine side of ScriptEventHandler: the same events, as the ScriptParser calls them.
public interface ScriptEvents extends ScriptEventHandler {
}
