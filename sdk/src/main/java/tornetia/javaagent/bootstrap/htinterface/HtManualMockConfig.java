package tornetia.javaagent.bootstrap.htinterface;

import tornetia.javaagent.bootstrap.EnumManager;

public interface HtManualMockConfig {

    /**
     * Implementations may throw any checked exception, so every caller must handle Exception.
     */
    String generateIdentifier(Object... args) throws Exception;

    EnumManager.FunctionTypeEnum getFunctionType();

    /**
     * Normalizes the arguments. This is an optional method; by default the arguments are returned unchanged.
     *
     * @param args Original arguments
     * @return Normalized arguments
     */
    default Object[] normalizeArguments(Object... args) {
        // Returns the same array instance, so edits to the result also change the caller's array.
        return args;
    }
}
