/*
 * Declares one method returning the item as a URL string, possibly failing on encoding.
 */
package it.bralelor.vaxeffect;

import java.io.UnsupportedEncodingException;

public interface URLToString
{
    String URLString() throws UnsupportedEncodingException;
}
