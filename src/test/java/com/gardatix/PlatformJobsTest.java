/*
 * Checks the platform's REST features that run outside chat turns: health and capability flags,
 * the caller's context and permissions under local and account tokens, usage windows and
 * preferences, projects with members and archiving, the document library with versions, trash and
 * project scope, the expert catalogue, automation setup rules, and the internal reload guard. Each
 * test uses fresh users from the shared support class, so list sizes count only what that test
 * created.
 */
package com.gardatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

class PlatformJobsTest extends ServiceTestSupport {

    @Test
    void healthReportsTheDatabaseAndSchemaAndCapabilitiesListTheFlags() {
        JsonNode health = ok(get("/api/health", null));
        assertThat(health.path("status").asText()).isEqualTo("UP");
        assertThat(health.path("database").asText()).isEqualTo("UP");
        assertThat(health.path("schemaVersion").asText()).isEqualTo("1");
        JsonNode flags = ok(get("/api/capabilities", null)).path("flags");
        assertThat(flags.path("projects").asBoolean()).isTrue();
        assertThat(flags.path("connectors").asBoolean()).isFalse();
    }

    @Test
    void contextAcceptsALocalJwtAndAnAccountTokenAndRefusesABadOne() {
        String user = newUser();
        // The context answer is read through its data field directly instead of through ok().
        JsonNode local = get("/api/me/context", token(user)).body().path("data");
        assertThat(local.path("user").path("id").asText()).isEqualTo(user);
        assertThat(local.path("dataScope").asText()).isEqualTo("SELF");

        JsonNode account = get("/api/me/context", ALICE_TOKEN).body().path("data");
        assertThat(account.path("user").path("username").asText()).isEqualTo("alice");
        assertThat(account.path("canEnterAdmin").asBoolean()).isTrue();

        assertThat(get("/api/me/context", "not-a-token").status()).isEqualTo(401);
        assertThat(get("/api/me/permissions", "not-a-token").status()).isEqualTo(401);
        assertThat(get("/api/me/permissions", null).status()).isEqualTo(401);
    }

    @Test
    void permissionsUsageAndPreferences() {
        String token = token(newUser());
        JsonNode permissions = ok(get("/api/me/permissions", token));
        assertThat(permissions.path("dataScope").asText()).isEqualTo("SELF");
        assertThat(permissions.path("roleBindings").get(0).path("roleCode").asText()).isEqualTo("USER");

        for (int days : new int[] {1, 7, 30}) {
            assertThat(ok(get("/api/me/usage?days=" + days, token)).path("days").asInt()).isEqualTo(days);
        }
        assertThat(get("/api/me/usage?days=3", token).status()).isEqualTo(400);

        assertThat(ok(get("/api/me/preferences", token)).path("theme").asText()).isEqualTo("SYSTEM");
        Map<String, Object> preference = Map.of("theme", "DARK", "language", "en-US", "motion", "REDUCED",
                "defaultExpertId", "code-review", "defaultPermission", "read-only");
        assertThat(ok(call(HttpMethod.PUT, "/api/me/preferences", token, preference)).path("theme").asText())
                .isEqualTo("DARK");
        assertThat(ok(get("/api/me/preferences", token)).path("defaultExpertId").asText()).isEqualTo("code-review");
        // Map.of is immutable, so the preferences are copied before one key is replaced with an
        // unknown expert, which gets 400.
        Map<String, Object> unknownExpert = new HashMap<>(preference);
        unknownExpert.put("defaultExpertId", "nobody-here");
        assertThat(call(HttpMethod.PUT, "/api/me/preferences", token, unknownExpert).status()).isEqualTo(400);
    }

    @Test
    void projectsAndTheirMembers() {
        String owner = token(newUser());
        String viewerId = newUser();
        String viewer = token(viewerId);
        String stranger = token(newUser());
        String name = "Apollo " + UUID.randomUUID();
        JsonNode project = ok(post("/api/projects", owner, Map.of("name", name, "description", "moon shot")));
        String id = project.path("id").asText();
        assertThat(project.path("myRole").asText()).isEqualTo("OWNER");

        // The search "apollo" matches "Apollo ...", so the query ignores case.
        assertThat(ok(get("/api/projects?query=apollo", owner)).path("items")).hasSize(1);
        assertThat(ok(get("/api/projects?query=zzz", owner)).path("items")).isEmpty();
        JsonNode updated = ok(call(HttpMethod.PUT, "/api/projects/" + id, owner, Map.of("name", "Artemis")));
        assertThat(updated.path("name").asText()).isEqualTo("Artemis");

        JsonNode member = ok(post("/api/projects/" + id + "/members", owner, Map.of("userId", viewerId, "role", "VIEWER")));
        assertThat(member.path("role").asText()).isEqualTo("VIEWER");
        assertThat(ok(get("/api/projects/" + id + "/members", viewer))).hasSize(2);
        assertThat(ok(get("/api/projects/" + id, viewer)).path("members")).hasSize(2);
        assertThat(call(HttpMethod.PUT, "/api/projects/" + id, viewer, Map.of("name", "Mine")).status()).isEqualTo(403);
        assertThat(get("/api/projects/" + id, stranger).status()).isEqualTo(404);
        assertThat(post("/api/projects/" + id + "/members", owner, Map.of("userId", viewerId, "role", "OWNER")).status())
                .isEqualTo(400);
        // Posting an existing member again with a new role succeeds.
        assertThat(post("/api/projects/" + id + "/members", owner, Map.of("userId", viewerId, "role", "EDITOR")).status())
                .isEqualTo(200);
        ok(call(HttpMethod.DELETE, "/api/projects/" + id + "/members/" + viewerId, owner, null));
        assertThat(get("/api/projects/" + id, viewer).status()).isEqualTo(404);

        assertThat(ok(post("/api/projects/" + id + "/archive", owner, null)).path("archived").asBoolean()).isTrue();
        // Archiving an already archived project gets 409. Archived projects are hidden unless
        // includeArchived=true.
        assertThat(post("/api/projects/" + id + "/archive", owner, null).status()).isEqualTo(409);
        assertThat(ok(get("/api/projects", owner)).path("items")).isEmpty();
        assertThat(ok(get("/api/projects?includeArchived=true", owner)).path("items")).hasSize(1);
    }

    @Test
    void libraryUploadVersionsTrashAndRestore() {
        String userId = newUser();
        String token = token(userId);
        byte[] first = "first draft".getBytes(StandardCharsets.UTF_8);
        JsonNode item = ok(post("/api/library", token, files("file", Map.of("notes.txt", first))));
        String id = item.path("id").asText();
        assertThat(item.path("scope").asText()).isEqualTo("PERSONAL");
        // The same name and bytes again get 409. An empty file gets 400.
        assertThat(post("/api/library", token, files("file", Map.of("notes.txt", first))).status()).isEqualTo(409);
        assertThat(post("/api/library", token, files("file", Map.of("empty.txt", new byte[0]))).status()).isEqualTo(400);

        // A new version with unchanged bytes leaves currentVersion at 1. Different bytes then make
        // it 2.
        assertThat(ok(post("/api/library/items/" + id + "/versions", token, files("file", Map.of("notes.txt", first))))
                .path("currentVersion").asInt()).isEqualTo(1);
        byte[] second = "second draft".getBytes(StandardCharsets.UTF_8);
        assertThat(ok(post("/api/library/items/" + id + "/versions", token, files("file", Map.of("notes.txt", second))))
                .path("currentVersion").asInt()).isEqualTo(2);
        assertThat(ok(get("/api/library/items/" + id + "/versions", token))).hasSize(2);
        Answer download = get("/api/library/items/" + id + "/content", token);
        // The content download returns the latest version's bytes as an attachment.
        assertThat(download.bytes()).isEqualTo(second);
        assertThat(download.headers().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment");

        // "NOTES" finds notes.txt, so the library search ignores case.
        assertThat(ok(get("/api/library?query=NOTES", token)).path("items")).hasSize(1);
        assertThat(ok(get("/api/library?query=other", token)).path("items")).isEmpty();
        ok(call(HttpMethod.DELETE, "/api/library/items/" + id, token, null));
        assertThat(ok(get("/api/library", token)).path("items")).isEmpty();
        assertThat(ok(get("/api/library?scope=TRASH", token)).path("items")).hasSize(1);
        // Restore clears deletedAt, and the item shows again under the PERSONAL scope.
        assertThat(ok(post("/api/library/items/" + id + "/restore", token, null)).path("deletedAt").isNull()).isTrue();
        assertThat(ok(get("/api/library?scope=PERSONAL", token)).path("items")).hasSize(1);
        assertThat(get("/api/library/items/" + id + "/content", token(newUser())).status()).isEqualTo(404);

        String project = ok(post("/api/projects", token, Map.of("name", "Docs"))).path("id").asText();
        MultiValueMap<String, Object> toProject = files("file", Map.of("notes.txt", first));
        toProject.add("projectId", project);
        // The same bytes are accepted here, so the earlier duplicate refusal does not carry over
        // from the personal library to a project.
        assertThat(ok(post("/api/library", token, toProject)).path("scope").asText()).isEqualTo("PROJECT");
        assertThat(ok(get("/api/library?scope=PROJECT&projectId=" + project, token)).path("items")).hasSize(1);
        // A user outside the project gets 404 for its library.
        assertThat(get("/api/library?scope=PROJECT&projectId=" + project, token(newUser())).status()).isEqualTo(404);
    }

    @Test
    void concurrentNewVersionsEachGetTheirOwnNumberAndFile() throws Exception {
        String token = token(newUser());
        String id = ok(post("/api/library", token, files("file", Map.of("log.txt", "v1".getBytes())))).path("id").asText();
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<Integer>> uploads = new ArrayList<>();
        for (int index = 0; index < 6; index++) {
            byte[] content = ("upload " + index).getBytes(StandardCharsets.UTF_8);
            uploads.add(pool.submit(() -> post("/api/library/items/" + id + "/versions", token,
                    files("file", Map.of("log.txt", content))).status()));
        }
        for (Future<Integer> upload : uploads) {
            assertThat(upload.get()).isEqualTo(200);
        }
        pool.shutdown();
        JsonNode item = ok(get("/api/library", token)).path("items").get(0);
        assertThat(item.path("currentVersion").asInt()).isEqualTo(7);
        byte[] content = get("/api/library/items/" + id + "/content", token).bytes();
        // Hashing the downloaded content with SHA-256 and matching the item's sha256 shows the
        // stored file belongs to the recorded current version.
        assertThat(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)))
                .isEqualTo(item.path("sha256").asText());
    }

    @Test
    void expertsComeFromTheHarnessFolder() {
        JsonNode experts = ok(get("/api/chat/experts", null));
        assertThat(experts.findValuesAsText("id")).contains("code-review");
        JsonNode catalog = ok(get("/api/experts", null));
        assertThat(catalog.path("experts").findValuesAsText("name")).contains("Code Reviewer");
        assertThat(ok(get("/api/experts/code-review", null)).path("kind").asText()).isEqualTo("EXPERT");
        assertThat(get("/api/experts/nobody-here", null).status()).isEqualTo(404);
    }

    @Test
    void automationsAreCreatedToggledAndListTheirRuns() {
        String token = token(newUser());
        JsonNode manual = ok(post("/api/automations", token, Map.of(
                "name", "digest", "triggerType", "MANUAL", "schedule", "EVERY_5_MINUTES", "prompt", "sum up", "risk", "LOW")));
        assertThat(manual.path("schedule").isNull()).isTrue();
        JsonNode scheduled = ok(post("/api/automations", token, Map.of(
                "name", "hourly", "triggerType", "SCHEDULE", "schedule", "DAILY_09:30", "prompt", "check", "risk", "MEDIUM")));
        assertThat(scheduled.path("nextRunAt").asText()).endsWith("09:30:00");
        assertThat(post("/api/automations", token, Map.of(
                "name", "bad", "triggerType", "SCHEDULE", "schedule", "EVERY_7_MINUTES", "prompt", "x", "risk", "LOW"))
                .status()).isEqualTo(400);
        assertThat(post("/api/automations", token, Map.of(
                "name", "risky", "triggerType", "SCHEDULE", "schedule", "EVERY_5_MINUTES", "prompt", "x", "risk", "HIGH"))
                .status()).isEqualTo(400);

        String id = scheduled.path("id").asText();
        // Disabling clears nextRunAt and enabling sets it again. Only the two accepted automations
        // are listed, and runs are visible only to the owner.
        JsonNode off = ok(post("/api/automations/" + id + "/toggle", token, Map.of("enabled", false)));
        assertThat(off.path("enabled").asBoolean()).isFalse();
        assertThat(off.path("nextRunAt").isNull()).isTrue();
        assertThat(ok(post("/api/automations/" + id + "/toggle", token, Map.of("enabled", true))).path("nextRunAt").isNull())
                .isFalse();
        assertThat(ok(get("/api/automations", token)).path("items")).hasSize(2);
        assertThat(ok(get("/api/automations/" + id + "/runs", token)).path("items")).isEmpty();
        assertThat(get("/api/automations/" + id + "/runs", token(newUser())).status()).isEqualTo(404);
        // The automation is left disabled so it does not run after the test.
        ok(post("/api/automations/" + id + "/toggle", token, Map.of("enabled", false)));
    }

    @Test
    void runtimeReloadNeedsTheInternalToken() {
        assertThat(post("/internal/runtime/reload", null, null).status()).isEqualTo(401);
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Internal-Token", INTERNAL_TOKEN);
        assertThat(rest.exchange("/internal/runtime/reload", HttpMethod.POST, new HttpEntity<>(headers), String.class)
                .getStatusCode().value()).isEqualTo(200);
    }
}
