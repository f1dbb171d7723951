/*
 * Checks FileUploadRequest end to end against a BackendStandIn on port 0. A multipart body holding
 * a UTF-8 text field and a seven-byte file is queued through NetworkUtils. The data object of the
 * JSON answer must echo the field, the file name and the file size. A second request, to a page
 * path whose answer cannot be parsed as JSON, must end in Volley's ParseError.
 */
package com.caltanix.sdk.internal.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.caltanix.sdk.utils.NetworkUtils;
import com.melsalia.puzzlehero.UnityHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class FileUploadRequestTest {

    @Test
    public void aFileAndFieldsArePostedAndTheJsonAnswerComesBack() throws Exception {
        BackendStandIn backend = new BackendStandIn(0);
        try {
            // The UnityHost is built only for its side effects; no reference to it is kept.
            new UnityHost();
            File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
            Files.write(save.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7});
            // The success and error listeners write into these references, which idleUntil then
            // polls. One of the two is expected to fill.
            AtomicReference<JSONObject> answer = new AtomicReference<>();
            AtomicReference<VolleyError> error = new AtomicReference<>();

            FileUploadRequest upload = new FileUploadRequest(backend.getBaseUrl() + "/upload", answer::set, error::set);
            // The explicit UTF-8 charset keeps the ü intact, so the echoed field can equal the
            // sent text.
            upload.getFileUploadEntity().addPart("note", new StringBody("stage 3 über", ContentType.create("text/plain", "UTF-8")));
            upload.getFileUploadEntity().addPart("save", new FileBody(save));
            NetworkUtils.add(upload);
            // The wait ends on either outcome, so a failed request stops the wait instead of
            // hanging it. If the error filled, answer.get() is null and the next line throws.
            UnityHost.idleUntil(() -> answer.get() != null || error.get() != null);
            JSONObject received = answer.get().getJSONObject("data");
            assertEquals("stage 3 über", received.getJSONObject("fields").getString("note"));
            assertEquals("save.dat", received.getJSONObject("files").getJSONObject("save").getString("filename"));
            // 7 is the length of the byte array written to save.dat above.
            assertEquals(7, received.getJSONObject("files").getJSONObject("save").getInt("size"));

            FileUploadRequest toAPage = new FileUploadRequest(backend.getBaseUrl() + "/r/weekly", answer::set, error::set);
            toAPage.getFileUploadEntity().addPart("note", new StringBody("hello", ContentType.TEXT_PLAIN));
            NetworkUtils.add(toAPage);
            // answer still holds the first upload's result, so only error can show that this
            // second request has ended.
            UnityHost.idleUntil(() -> error.get() != null);
            assertTrue(error.get() instanceof ParseError);
        } finally {
            backend.stop();
        }
    }
}
