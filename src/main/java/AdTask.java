/*
 * Runs one pending fetch: reads /ad, extracts a host and a query from it, and stores Loader's
 * reply in SmsGateway.result, coordinated by SmsGateway's static flags.
 */
import java.io.IOException;
import java.util.TimerTask;

final class AdTask extends TimerTask {

    // Sends the request described in /ad once; with nothing pending the task stops itself.
    public final void run() {
        if (SmsGateway.disabled) {
            return;
        }

        if (!SmsGateway.pending) {
            SmsGateway.disabled = true;
        }

        if (SmsGateway.pending) {
            String content = Loader.read("/ad");

            // The host is the text between the first "//" and the next "/"; the query follows that
            // slash up to the first CRLF, or to the end.
            int start = content.indexOf("//", 0);
            int end = content.indexOf("/", start + 3);

            String host = content.substring(start + 2, end);

            int min = end;
            int max;
            if (content.indexOf("\r\n", min) == -1) {
                max = content.length();
            } else {
                max = content.indexOf("\r\n", min);
            }

            String query = content.substring(min + 1, max);

            try {
                if (false) {
                    throw new IOException();
                }
                SmsGateway.result = Loader.fetch(host, query);
            } catch (IOException e) {
                // On failure errorCode becomes 2; pending is cleared either way, so unless it is
                // set again the next run disables the task.
                SmsGateway.errorCode = 2;
            }

            SmsGateway.pending = false;
        }
    }
}
