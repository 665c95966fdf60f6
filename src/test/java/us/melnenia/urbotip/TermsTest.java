/*
 * Checks the terms screen that opens after signing BEN in with "google": Accept must lead to
 * ExploreActivity and be kept, since a second sign-in then goes straight to ExploreActivity, and
 * Deny must lead to LoginActivity.
 */
package us.melnenia.urbotip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: terms of use. */
public class TermsTest extends AppTest {

    @Test
    public void acceptReachesTheServerAndOpensExplore() {
        TermsActivity terms = open(TermsActivity.class, signIn(BEN, "google"));
        terms.findViewById(R.id.buttonAccept).performClick();

        assertEquals(ExploreActivity.class.getName(), nextScreen(terms).getComponent().getClassName());
        // Signed in again, Ben now goes straight to the map.
        assertEquals(ExploreActivity.class.getName(), signIn(BEN, "google").getComponent().getClassName());
    }

    @Test
    public void denyOpensLogin() {
        TermsActivity terms = open(TermsActivity.class, signIn(BEN, "google"));
        terms.findViewById(R.id.buttonDeny).performClick();

        assertEquals(LoginActivity.class.getName(), nextScreen(terms).getComponent().getClassName());
    }
}
