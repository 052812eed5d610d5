/*
 * Parses the update service's JSON reply into a FirmwareInfo, reading only the first element of
 * the top-level array. That element must hold boardModel, componentId, componentVersion and
 * firmwareInfo. The text of firmwareInfo is parsed as its own JSON object, which may hold optional
 * update and recommendationMessage entries. An optional dependencies array becomes a list of
 * UpdateDependency. Any JSONException, such as from an empty array or a missing required key,
 * makes the result null.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfoParser extends UrlServiceRequestBuilder {

    @Override
    public final UpdateInfo parse(String jsonCommandData) {
        FirmwareInfo firmware = new FirmwareInfo();
        FirmwareInfo.RecommendationMessage recommend = null;
        try {
            Logger.debug(FirmwareInfo.TAG, "response: %s", jsonCommandData);
            JSONArray jsonUpdateInfos = new JSONArray(jsonCommandData);
            JSONObject jsonUpdateInfo = jsonUpdateInfos.getJSONObject(0);
            firmware.boardModel = jsonUpdateInfo.getString("boardModel");
            firmware.componentId = jsonUpdateInfo.getString("componentId");
            firmware.componentVersion = jsonUpdateInfo.getString("componentVersion");

            JSONArray jsonUpdateDependencies = jsonUpdateInfo.optJSONArray("dependencies");
            JSONObject firmwareInfoJsonObject = new JSONObject(jsonUpdateInfo.getString("firmwareInfo"));
            final String recommendationType = "recommendationMessage";

            // If update is present, its url is required, while WiDiPreferrable defaults to false
            // and description to an empty string.
            JSONObject updateJsonObject = firmwareInfoJsonObject.optJSONObject("update");
            if (null != updateJsonObject) {
                firmware.wiDiPreferrable = updateJsonObject.optBoolean("WiDiPreferrable", false);
                firmware.url = updateJsonObject.getString("url");
                firmware.description = updateJsonObject.optString("description");
            }
            JSONObject recommendJsonObject =
                    firmwareInfoJsonObject.optJSONObject(recommendationType);
            if (null != recommendJsonObject) {
                recommend = firmware.new RecommendationMessage(recommendJsonObject);
                firmware.recommendation = recommend;
            }
            // Without a dependencies array the list is empty rather than null, and the top-level
            // WiDiPreferrable value is not read.
            if (jsonUpdateDependencies == null) {
                firmware.dependencies = new ArrayList<UpdateDependency>();
            } else {
                String wiDiPreferrable = jsonUpdateInfo.optString("WiDiPreferrable");
                // The top-level value can only turn wiDiPreferrable on, and only when its text is
                // exactly "true".
                firmware.wiDiPreferrable |= "true".equals(wiDiPreferrable);
                ArrayList<UpdateDependency> deps = new ArrayList<UpdateDependency>();
                for (int i = 0; i < jsonUpdateDependencies.length(); i++) {
                    JSONObject jsonDependency = jsonUpdateDependencies.getJSONObject(i);
                    UpdateDependency dependency = new UpdateDependency();
                    String mandatory = jsonDependency.getString("mandatory");
                    String version = jsonDependency.getString("componentVersion");
                    String component = jsonDependency.getString("componentId");
                    jsonDependency.optString("WiDiPreferrable");

                    // mandatory is true only for the text "true"; a JSON boolean true also reads
                    // as "true" through getString.
                    dependency.mandatory = "true".equals(mandatory);
                    dependency.version = version;
                    dependency.component = component;

                    deps.add(dependency);
                }
                firmware.dependencies = deps;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            firmware = null;
        }
        return firmware;
    }

}
