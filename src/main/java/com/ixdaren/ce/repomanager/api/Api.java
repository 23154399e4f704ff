/*
 * Static client of the compliance API. Each public method names one backend path, packs its
 * arguments into a map, and hands them to post. post serializes the map with the shared JSON
 * mapper, sends it, and reads the body into that method's answer type. session trades a profile
 * token for the session token that the types and policies calls carry, while the schema call sends
 * no arguments.
 */
package com.ixdaren.ce.repomanager.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.ixdaren.ce.repomanager.Backend;
import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.model.GenerateCommand;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client of the compliance API. Every call posts its arguments as JSON to the backend and reads the JSON answer;
 * an answer with an error status is thrown as {@link com.google.api.client.http.HttpResponseException}.
 */
public final class Api {

    /**
     * One request factory on the java.net transport, created once and shared by every call for the
     * life of the program.
     */
    private static final HttpRequestFactory REQUEST_FACTORY = new NetHttpTransport().createRequestFactory();

    private Api() {
    }

    public static SessionToken session(final Backend backend, final String token, final boolean sandbox)
            throws IOException {
        // Map.of rejects null keys and values, so a null token throws NullPointerException before
        // any request is sent. The same holds for every argument of the other calls.
        return post(backend, "/session", Map.of("token", token, "sandbox", sandbox), new TypeReference<>() {
        });
    }

    public static List<SchemaFile> complianceSchemaGet(final Backend backend) throws IOException {
        // The empty map serializes to {}, so the schema request still has a JSON body but no
        // arguments.
        return post(backend, "/compliance/schema/get", Map.of(), new TypeReference<>() {
        });
    }

    public static TypeListResponse complianceTypesList(final Backend backend, final String sessionToken)
            throws IOException {
        return post(backend, "/compliance/types/list", Map.of("sessionToken", sessionToken), new TypeReference<>() {
        });
    }

    public static TypeFilterResponse complianceTypesFilter(final Backend backend, final String sessionToken,
            final Set<String> types, final boolean excludeCustomFields) throws IOException {
        return post(backend, "/compliance/types/filter", Map.of(
                "sessionToken", sessionToken,
                "types", types,
                "excludeCustomFields", excludeCustomFields
        ), new TypeReference<>() {
        });
    }

    public static GeneratedPolicy compliancePoliciesGenerate(final Backend backend, final String sessionToken,
            final String logicPath, final GenerateCommand kind, final Map<String, String> files) throws IOException {
        // Jackson writes kind as its constant name, for example "CAPTURE_TEST_DATA", since
        // GenerateCommand has no custom serialization.
        return post(backend, "/compliance/policies/generate", Map.of(
                "sessionToken", sessionToken,
                "logicPath", logicPath,
                "kind", kind,
                "files", files
        ), new TypeReference<>() {
        });
    }

    public static TestExecutionResponse compliancePoliciesExecuteTests(final Backend backend, final String sessionToken,
            final String logicPath, final Map<String, String> files) throws IOException {
        return post(backend, "/compliance/policies/execute-tests", Map.of(
                "sessionToken", sessionToken,
                "logicPath", logicPath,
                "files", files
        ), new TypeReference<>() {
        });
    }

    private static <T> T post(final Backend backend, final String path, final Object request,
            final TypeReference<T> answerType) throws IOException {
        // The URL is the backend URL with the path appended as text, with no separator added or
        // removed; for example, a base URL plus "/session" is the session endpoint.
        final HttpResponse response = REQUEST_FACTORY.buildPostRequest(
                new GenericUrl(backend.getUrl() + path),
                new ByteArrayContent("application/json", Mappers.OBJECT_MAPPER.writeValueAsBytes(request))
        ).execute();
        // The finally disconnects whether or not parsing succeeds, so a malformed body still
        // releases the connection. If execute itself throws, there is no response here to close.
        try {
            return Mappers.OBJECT_MAPPER.readValue(response.getContent(), answerType);
        } finally {
            response.disconnect();
        }
    }
}
