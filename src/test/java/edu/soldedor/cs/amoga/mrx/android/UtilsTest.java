/*
 * Checks Utils.convertEmailToName: the part before the at sign is used, a dot becomes a space,
 * hyphens stay, parts are capitalised and a leading underscore vanishes.
 */
package edu.soldedor.cs.amoga.mrx.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	@Test
	public void nameFromEmailCapitalisesEachPart()
	{
		assertEquals("Anna-Lena Smith", Utils.convertEmailToName("anna-lena.smith@example.org"));
		assertEquals("Bob", Utils.convertEmailToName("_bob@example.org"));
	}
}
