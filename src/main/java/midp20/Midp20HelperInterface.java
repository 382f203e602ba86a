/*
 * Lets CheckMidlet call platformRequest through a helper loaded by class name.
 */
package midp20;

import javax.microedition.midlet.MIDlet;

public interface Midp20HelperInterface
{
    boolean platformRequest(MIDlet midlet, String url) throws Throwable;
}
