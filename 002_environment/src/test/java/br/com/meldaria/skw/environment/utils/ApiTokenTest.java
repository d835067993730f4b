/*
 * Pins the SHA1 hex output of ApiToken.build for fixed inputs, including an empty or null salt and
 * application name.
 */
package br.com.meldaria.skw.environment.utils;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class ApiTokenTest {

    @Test
    public void testBuild() {
        MatcherAssert.assertThat(ApiToken.build("CompiladorAutomaticoApp", "#C0MP1L4C40!"),Matchers.is("b3eb309fc90b9a12db737a3e5598129ec9b7b8a2"));
    }

    @Test
    public void testSaltVazio() {
        MatcherAssert.assertThat(ApiToken.build("CompiladorAutomaticoApp", ""),Matchers.is("6ebac897964c2b0799e7a2ff4296b2323e80b953"));
    }


    @Test
    public void testSaltNull() {
        // Expects the same hash as the empty-salt case, because build turns a null salt into an
        // empty string.
        MatcherAssert.assertThat(ApiToken.build("CompiladorAutomaticoApp", null),Matchers.is("6ebac897964c2b0799e7a2ff4296b2323e80b953"));
    }

    @Test
    public void testAppNameVazio() {
        MatcherAssert.assertThat(ApiToken.build("", "#C0MP1L4C40!"),Matchers.is("eafb24332658fe6e219c98fd085eede6fa19a93f"));
    }


    @Test
    public void testAppNameNull() {
        // This differs from the empty-name case: StringBuilder.append(null) adds the text null, so
        // a null name is not the same as an empty one.
        MatcherAssert.assertThat(ApiToken.build(null, "#C0MP1L4C40!"),Matchers.is("50df73d1de83122f63ab7a84cd616f4442fba87a"));
    }

}
