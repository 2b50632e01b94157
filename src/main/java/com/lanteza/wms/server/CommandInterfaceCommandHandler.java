package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Handles command interface requests.
 */
public class CommandInterfaceCommandHandler {
    private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();

    private Object lock = new Object();

    /*
     * Adds a command interface handler with input handler class name after the command interface handlers that is currently available for the input command.
     * 
     * @param commandName Command name.
     * 
     * @param commandClass Fully-qualified class name for a command interface handler. 
     * This class must implement com.lanteza.wms.server.ICommandInterfaceCommand.
     */
    public void addCommand(String commandName, String commandClass) {
        addCommand(commandName, commandClass, -1);
    }

    /*
     * Adds a command interface handler for input command after the command interface handlers that is currently available for the input command.
     * 
     * @param commandName Command name as it is defined in the command interface URL query.
     * 
     * @param command Class that implements com.lanteza.wms.server.ICommandInterfaceCommand.
     */
    public void addCommand(String commandName, ICommandInterfaceCommand command) {
        addCommand(commandName, command, -1);
    }

    /*
     * Adds a command interface handler at input position for input command.
     * 
     * @param commandName Command name as it is defined in the command interface URL query.
     * 
     * @param commandClass Fully-qualified class name for a command interface handler.
     * 
     * @param optionalPosition Position of the command interface handler in the list of command interface handlers that currently exist for the input command.
     * Specify 0 for the first position. Specify -1 for the last position.
     */
    public void addCommand(String commandName, String commandClass, int optionalPosition) {
        ICommandInterfaceCommand command = null;
        try {
            Class<?> c = Class.forName(commandClass);
            if (c == null) {
            	WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.equals(75 + 96, "") + commandClass);
            } else {
                command = (ICommandInterfaceCommand) c.newInstance();
                if (command == null)
                	WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.copyValueOf("", -14 - -45) + commandClass);
            }
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.copyValueOf("", -44 - -46) + e.toString());
        }

        if (command != null)
            addCommand(commandName, command, optionalPosition);
    }

    /*
     * Adds a command interface handler at input position for input command.
     * 
     * @param commandName Command name as it is defined in the command interface URL query.
     * 
     * @param command Class that implements com.lanteza.wms.server.ICommandInterfaceCommand.
     * 
     * @param optionalPosition Position of the command interface handler in the list of command interface handlers that currently exist for the input command.
     * Specify 0 for the first position. Specify -1 for the last position.
     */
    public void addCommand(String commandName, ICommandInterfaceCommand command, int optionalPosition) {
        synchronized (this.lock) {
            List<ICommandInterfaceCommand> commands = this.commandsByName.get(commandName);
            if (commands == null) {
                commands = new ArrayList<ICommandInterfaceCommand>();
                this.commandsByName.put(commandName, commands);
            }

            if (optionalPosition >= 0 && optionalPosition < commands.size()) {
                commands.add(optionalPosition, command);
            } else {
                commands.add(command);
            }
        }
    }

    /*
     * Returns a set of command names for which the command interface handler has handlers.
     */
    public Set<String> getCommandNames() {
        Set<String> l = new HashSet<String>();
        synchronized (this.lock) {
            Set<String> commandNames = this.commandsByName.keySet();
            l.addAll(commandNames);
        }
        return l;
    }

    /*
     * Returns a list of command interface handlers for the specified command in the query of a command request URL.
     * @param command Command name as it is defined in the command interface URL query.
     */
    public List<ICommandInterfaceCommand> getCommands(String command) {
        List<ICommandInterfaceCommand> l = new ArrayList<ICommandInterfaceCommand>();
        synchronized (this.lock) {
            List<ICommandInterfaceCommand> commands = this.commandsByName.get(command);
            if (commands != null)
                l.addAll(commands);
        }
        return l;
    }

    /*
     * Returns a command that can handle the specified command request message.
     * 
     * The command interface command handler first obtains the list of com.lanteza.wms.server.ICommandInterfaceCommand instances for the specified command name.
     * Then, it checks the list and asks each command in turn until a command can handle the request.
     * If, after all commands in the list are exhausted, no command can handle the request,
     * this method returns null.
     */
    public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage request) {
        ICommandInterfaceCommand commandForQuery = null;

        synchronized (this.lock) {
            List<ICommandInterfaceCommand> commands = this.commandsByName.get(commandName);
            if (commands != null) {
                for (ICommandInterfaceCommand command : commands) {
                    boolean canHandle = false;
                    try {
                        canHandle = command.canHandle(request);
                    } catch (Exception e) {
                    }
                    if (canHandle) {
                        commandForQuery = command;
                        break;
                    }
                }
            }
        }

        return commandForQuery;
    }
    
}
