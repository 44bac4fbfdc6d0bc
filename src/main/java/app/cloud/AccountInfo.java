/*
 * Carries the email that parseAccount reads from a Dropbox account response.
 */
package app.cloud;

public class AccountInfo {
    public String email;
}
