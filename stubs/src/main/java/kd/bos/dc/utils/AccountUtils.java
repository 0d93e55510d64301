/* Stand-in for the host class kd.bos.dc.utils.AccountUtils: the data center (account) of a request; the stand-in has one. */
package kd.bos.dc.utils;

public class AccountUtils {

    /** The account a request of this account and tenant works in. */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId);
    }

    /** A data center: its id. */
    public static class Account {

        private final String accountId;

        Account(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }

    }
}
