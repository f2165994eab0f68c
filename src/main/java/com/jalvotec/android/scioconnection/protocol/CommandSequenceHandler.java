/*
 * Iterates a fixed array of commands in order, using a cursor field kept on the object rather than
 * inside the iterator. Each call to iterator() resets that cursor to 0. Two iterators used at the
 * same time therefore share one position and interleave, and starting a new loop restarts any loop
 * already running.
 */
package com.jalvotec.android.scioconnection.protocol;

import java.util.Iterator;

public class CommandSequenceHandler implements Iterable<Command> {

    private Command[] commands;
    private int currentCommand = 0;

    public CommandSequenceHandler(Command... commands) {
        this.commands = commands;
    }

    private Command getNextCommand() {
        return commands[currentCommand++];
    }

    private boolean hasNextCommand() {
        return currentCommand < commands.length;
    }

    /**
     * An empty varargs call gives an empty array, not null, so the null case arises only when null
     * is passed explicitly. size then returns 0, while iterator throws.
     */
    public int size() {
        return commands==null?0:commands.length;
    }

    @Override
    public Iterator<Command> iterator() {
        if (commands == null) {
            throw new NullPointerException("commands is null");
        }
        currentCommand = 0;
        return new Iterator<Command>() {
            @Override
            public boolean hasNext() {
                return hasNextCommand();
            }

            @Override
            public Command next() {
                return getNextCommand();
            }

            @Override
            public void remove() {

                throw new UnsupportedOperationException("remove not supported");
            }
        };
    }
}
