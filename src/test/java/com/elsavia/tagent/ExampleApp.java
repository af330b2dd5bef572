package com.elsavia.tagent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's part, run on Robolectric. Not in the default test run; start it with
 * mvn -B test -Dtest=ExampleApp -Dtagent.host=localhost:8443/collect -Dtagent.logs=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        AgentInitializer.DEBUG = true;
        Uploader uploader = AgentInitializer.init(RuntimeEnvironment.getApplication(), System.getProperty("tagent.host"), "example", "demo");
        uploader.addListener(new Uploader.UploadListener() {
            public void onFailure() {
                System.out.println("upload failed");
            }

            public void onSuccess(int bytes) {
                System.out.println("uploaded " + bytes + " bytes");
            }
        });
        List<String> logs = Files.readAllLines(Paths.get(System.getProperty("tagent.logs")));
        System.out.println("report: " + AgentInitializer.report(logs));
    }
}
