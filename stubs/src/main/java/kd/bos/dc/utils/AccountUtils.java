/* Stand-in for the host class kd.bos.dc.utils.AccountUtils: the data center (account) of a request; the stand-in has one. */
package kd.bos.dc.utils;

public class AccountUtils {

    /** The account a request of this account and tenant works in. */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    /** A data center: its id and tenant. */
    public static class Account {

        private final String accountId;
        private final String tenantId;

        Account(String accountId, String tenantId) {
            this.accountId = accountId;
            this.tenantId = tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

    }
}
