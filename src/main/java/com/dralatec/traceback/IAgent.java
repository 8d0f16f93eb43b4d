/*
 * Gathers the services a connector reaches through getAgent: the ad event sender and connector
 * Handler, JSON copying, lookups over JSONArray candidates, version comparison, and reflection
 * that finds fields by type, by prefix or by FieldDefinition. The generic getObject here declares
 * throws Exception, unlike its IConnectorAdListener counterparts, so callers must catch or
 * rethrow.
 */
package com.dralatec.traceback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.attribution.AdEventManager;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// What the SDK offers its connectors: the ad event sender, the connector thread,
// JSON, URL, regex and reflection helpers, and error reporting.
public interface IAgent {
    AdEventManager getAdEventSender();

    Handler getConnectorHandler();

    void shutdown();

    JSONObject newAdEventData(String configValue, JSONObject event);

    JSONObject copyJSONObject(JSONObject source);

    JSONObject copyJSONObject(JSONObject source, boolean deep);

    void copyJSONEntries(JSONObject destination, JSONObject source);

    void copyJSONEntries(JSONObject destination, JSONObject source, boolean deep);

    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition, T defaultValue) throws Exception;

    void sendErrorForIntegration(String tag, String message, String connectorName, Throwable t);

    void sendErrorForIntegration(String tag, String message, String connectorName, Throwable t, JSONObject data);

    /**
     * These four take the candidate keys, regexes or query parameter names as a JSONArray; the
     * ForArrayKey and RegexJson helpers of IConnectorAdListener take a config code instead.
     */
    String getFirstKey(JSONObject json, JSONArray keys);

    String getFirstRegexMatch(String value, JSONArray regexes);

    boolean matchesOne(String value, JSONArray regexes);

    String getFirstQueryParam(String url, JSONArray params);

    String getQueryParameter(String url, String name);

    int versionCompare(String version1, String version2);

    long currentTimeInMilis();

    View.OnClickListener getOnClickListener(View view);

    /**
     * The overloads expose single FieldDefinition options as parameters (skipFields, the modifiers
     * to include and exclude, or searchInSuperclass); createFieldDefBuilder and getFields cover
     * the general case.
     */
    Field getFirstFieldOfType(Object source, Class typeToFind);

    Field getFirstFieldOfType(Class clazz, Class typeToFind);

    Field getFirstFieldOfType(Class clazz, Class typeToFind, boolean searchInSuperclass);

    Field getFirstFieldOfType(Class clazz, Class typeToFind, int skipFields);

    Field getFirstFieldOfType(Class clazz, Class typeToFind, int modifiersToInclude, int modifiersToExclude);

    Field getFirstFieldWithPrefix(Class clazz, String typeNamePrefix);

    FieldDefinitionBuilder createFieldDefBuilder();

    List<Field> getFields(Class clazz, FieldDefinition fieldDefinition);

    /**
     * Takes two ObjectFieldChecker tests, named matcher and filter, plus package prefixes and a
     * depth; getValue on the result holds the value found.
     */
    ObjectField getObjectField(Object source, ObjectFieldChecker matcher, ObjectFieldChecker filter,
                               List<String> packagePrefixes, int maxDepth);
}
