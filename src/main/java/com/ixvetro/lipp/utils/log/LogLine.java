/*
 * Holds one log entry's level, tag and message, and renders it as a one-line JSON-style object
 * with double quotes in the message turned into single quotes.
 */
package com.ixvetro.lipp.utils.log;

public class LogLine implements Cloneable
{
    public Log.LOG logLevel;
    public String tag;
    public String message;

    protected LogLine(Log.LOG type, String tag, String message)
    {
        this.logLevel = type;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "{\"type\":\"" + this.logLevel.name().toLowerCase() + "\",\"tag\":\"" + this.tag + "\",\"msg\":\"" + this.message.replaceAll("\"", "'") + "\"}";
    }
}
