/**
 * Stand-in for the SMS billing service the paid extras use (RewardMenu, AdTask). No message is
 * ever sent: sendConfirm answers `answer`, which stays false (unpaid) unless test code sets it.
 * pending, disabled, result and errorCode are the plain statics AdTask reads and writes.
 */
public final class SmsGateway {
    static boolean pending;
    static boolean disabled;
    static String result;
    static int errorCode;
    // Only tests set this.
    static boolean answer = false;

    /**
     * Asks the player to pay `amount` for `text` by sending `command` under `appId`; true means
     * paid. The stand-in sends nothing and returns answer.
     */
    static boolean sendConfirm(Object midlet, Object screen, String text, int amount, int kind, String appId, String command) {
        return answer;
    }
}
