package com.jaldeza.context.common.cli;

import java.lang.reflect.Method;

/**
 * One command of a command line interaction: its usage and description for help, and the method
 * that handles it, invoked on the command handler with the Command.
 */
public class CommandConfiguration {

    private Method method;

    private String usage;

    private String description;

    private Object commandHandler;

    /**
     * The command name is the first word of the usage, for example "batch" for "batch [filename]".
     */
    public String getName() {
        return usage.trim().split("\\s+")[0];
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getCommandHandler() {
        return commandHandler;
    }

    public void setCommandHandler(Object commandHandler) {
        this.commandHandler = commandHandler;
    }
}
