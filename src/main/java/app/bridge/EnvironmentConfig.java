/*
 * Supplies the endpoint settings the app talks to: two fixed EnvironmentModel values, production
 * and local, each with a name, two URL templates filled through %s placeholders, and a PEM public
 * key. getEnvironment chooses between them from a Boolean flag. The flag is computed once by
 * probing the classpath and then reused.
 */
package app.bridge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tech.pritafen.ralrirel.android.service.model.EnvironmentModel;

public final class EnvironmentConfig {

    @NotNull
    public final EnvironmentModel productionEnvironment = new EnvironmentModel(
            "production",
            "https://api.sharehub.example/share-api/share/%s",
            "https://api.sharehub.example/manager-api/o/environments/%s/configure?bundleId=%s",
            "\n-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyFfyl6hhjiBI9HTb4fF5JrKmwxQT\n4pI+G43vQy8Lb+LVBB/RoXL3lQ4tRMf/94qMTUE6xpdaaIpvZVgCwykmWw==\n-----END PUBLIC KEY-----\n"
    );

    @NotNull
    public final EnvironmentModel localEnvironment = new EnvironmentModel(
            "local",
            "https://localhost/share-api/share/%s",
            "https://localhost/miniapp-manager-api/o/environments/%s/configure?bundleId=%s",
            "\n-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyFfyl6hhjiBI9HTb4fF5JrKmwxQT\n4pI+G43vQy8Lb+LVBB/RoXL3lQ4tRMf/94qMTUE6xpdaaIpvZVgCwykmWw==\n-----END PUBLIC KEY-----\n"
    );

    /**
     * Null means not yet decided. The first getEnvironment call fills it in, and setting it
     * beforehand skips the classpath probe and forces the choice.
     */
    @Nullable
    public Boolean superAppTestFlag;

    // Uses the local environment when the test marker class is on the classpath
    @NotNull
    public final EnvironmentModel getEnvironment() {
        boolean isTestEnvironment;
        if (this.superAppTestFlag != null) {
            isTestEnvironment = this.superAppTestFlag.booleanValue();
        } else {
            // Class.forName throws ClassNotFoundException when the marker class is absent.
            // Catching Exception also sends any other lookup failure to production.
            try {
                Class.forName("tech.pritafen.ralrirel.android.SuperAppTest");
                this.superAppTestFlag = true;
                isTestEnvironment = true;
            } catch (Exception e) {
                this.superAppTestFlag = false;
                isTestEnvironment = false;
            }
        }
        // Flag true gives the local model and false gives production; no other outcome exists.
        return isTestEnvironment ? localEnvironment : productionEnvironment;
    }
}
