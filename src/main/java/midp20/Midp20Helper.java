/*
 * Forwards a URL to the MIDlet's platformRequest; CheckMidlet.run loads it by name.
 */
package midp20;

import javax.microedition.midlet.MIDlet;

public class Midp20Helper
    implements Midp20HelperInterface
{
    public boolean platformRequest(MIDlet midlet, String url) throws Throwable
    {
        return midlet.platformRequest(url);
    }
}
