/*
 * Abstract contract for a handler that lists its message ids and returns a result for each
 * message.
 */
package com.zaldaria.confluence.pluginmessages;

public abstract class PluginMessageHandler 
{
	public abstract Object handleMessage(String messageId, Object data); 

	public abstract String[] getHandledMessageIds();
}
