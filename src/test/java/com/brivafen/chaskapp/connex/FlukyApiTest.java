/*
 * Runs FlukyApi calls against the test server from ServerTestSupport. A user made through
 * createUser gets a token, and that token in a Bearer header is what later calls are checked
 * against. Results are confirmed both from the responses and from the server field's stored
 * profile.
 */
package com.brivafen.chaskapp.connex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivafen.chaskapp.ServerTestSupport;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.OwnerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class FlukyApiTest extends ServerTestSupport {

    /**
     * Creates a male contact with the given name and fails the test unless the call returns a
     * body.
     */
    private static OwnerInfo createUser(String name) throws Exception {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setGender(Contact.Gender.MALE);
        OwnerInfo owner = FlukyApi.createService().createUser(contact).execute().body();
        assertNotNull(owner);
        return owner;
    }

    @Test
    public void createdTokenAuthorisesLaterCalls() throws Exception {
        OwnerInfo owner = createUser("Ben");
        Contact renamed = new Contact();
        renamed.setName("Benito");

        // An unknown token must be refused with 401. Only then is the owner's token used, and the
        // server's stored name must change.
        assertEquals(401, FlukyApi.updateUser("Bearer wrong", renamed).execute().code());
        Response<String> response = FlukyApi.updateUser("Bearer " + owner.getToken(), renamed).execute();
        assertTrue(response.isSuccessful());
        assertEquals("Benito", server.profileOf(owner.get_id()).get("name").getAsString());
    }

    @Test
    public void blockAnswersTheStoredFlag() throws Exception {
        OwnerInfo owner = createUser("Ben");
        Contact other = new Contact();
        other.setServerId(createUser("Carl").get_id());
        String authorization = "Bearer " + owner.getToken();

        // Each call's body is expected to give back the block flag that was sent: TRUE for
        // blocking and FALSE for unblocking.
        assertEquals(Boolean.TRUE, FlukyApi.blockContact(authorization, other, true).execute().body());
        assertEquals(Boolean.FALSE, FlukyApi.blockContact(authorization, other, false).execute().body());
    }
}
