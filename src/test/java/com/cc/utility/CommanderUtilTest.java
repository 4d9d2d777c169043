/*
 * Checks that getSmsCommand finds a command only when the SMS begins with the four-character
 * marker taken from createCommandString, maps each known code character after it to its constant,
 * and gives null for an unknown code, an ordinary text or a marker that is not at the start.
 */
package com.cc.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

/** SMS command parsing: the marker, then one byte naming the command. */
public class CommanderUtilTest {

	@Test
	public void markedSmsNamesItsCommandAndAnUnknownNumberOrAPlainSmsNone() {
		String marker = CommanderUtil.createCommandString(CommanderUtil.SET_PIC).substring(0, 4);
		Map<Integer, String> commands = new LinkedHashMap<Integer, String>();
		commands.put(0, CommanderUtil.NONE);
		commands.put(9, CommanderUtil.NOTIFY);
		commands.put(10, CommanderUtil.REGISTE);
		commands.put(11, CommanderUtil.UPDATE);
		commands.put(12, CommanderUtil.SET_PIC);
		commands.put(13, CommanderUtil.SET_FRIEND);
		commands.put(16, CommanderUtil.SET_AD);
		commands.put(17, CommanderUtil.SET_SI);
		for (Map.Entry<Integer, String> c : commands.entrySet())
			assertEquals(c.getValue(), CommanderUtil.getSmsCommand(marker + (char) c.getKey().intValue() + "\tparam"));
		// Code 14 has no command, and no parameter follows it here either.
		assertNull(CommanderUtil.getSmsCommand(marker + (char) 14));
		assertNull(CommanderUtil.getSmsCommand("晚上一起吃饭吗？"));
		assertNull(CommanderUtil.getSmsCommand((char) 12 + marker));
	}
}
