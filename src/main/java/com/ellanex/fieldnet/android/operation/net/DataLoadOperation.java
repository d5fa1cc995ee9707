/*
 * Loads the user's data from the server with a fixed sequence of GET requests through Connection:
 * equipment groups with equipment, alerts, configurations, the user profile, and then
 * per-equipment details. Each successful response goes to a parser operation on OperationQueue's
 * parser queue, so this operation only fetches and the parsers handle the data. An authentication
 * error at any step opens the login page and returns, which skips every later step. Other failures
 * just move on to the next step. Cancellation is checked around each request, and yield() is
 * called between steps.
 */
package com.ellanex.fieldnet.android.operation.net;

import android.app.Activity;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.AlertsParser;
import com.ellanex.fieldnet.android.operation.parser.ConfigurationParser;
import com.ellanex.fieldnet.android.operation.parser.EquipmentDetailParser;
import com.ellanex.fieldnet.android.operation.parser.EquipmentParser;
import com.ellanex.fieldnet.android.operation.parser.SettingsParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoadOperation extends Operation {

    public DataLoadOperation(Activity context) {
        super(context);
    }

    private void showLoginPage(Activity context) {
        AndroidUtils.getInstance().showLoginPage(true, context);

    }

    @Override
    public void main() throws OperationException {
        try {
            // Kept from the equipment step for the detail requests at the end. It stays null when
            // that step fails or is skipped, and then no details are requested.
            JSONArray equipmentArray = null;
            // equipment groups and equipment
            Response equipmentGroupsResponse = Connection.get("equipment-group", null, getContext());

            // Equipment is requested only after the groups succeed, because EquipmentParser is
            // given both arrays.
            if (!isCancelled() && equipmentGroupsResponse.isSuccess()) {
                Response equipmentResponse = Connection.get("equipment", null, getContext());

                if (equipmentResponse.isSuccess()) {
                    equipmentArray = (JSONArray) equipmentResponse.getData();

                    OperationQueue.getParserQueue().addOperation(
                            new EquipmentParser((JSONArray) equipmentGroupsResponse.getData(),
                                    (JSONArray) equipmentResponse.getData(),
                                    getContext()));
                } else if (!isCancelled() && equipmentResponse.isAuthenticationError()) {
                    showLoginPage(getContext());
                    return;
                }
            } else if (equipmentGroupsResponse.isAuthenticationError()) {
                showLoginPage(getContext());
                return;
            }

            yield();

            // alerts
            if (!isCancelled()) {
                Response alertsResponse = Connection.get("alert", null, getContext());
                // Cancellation is checked again after the request returns, so a response that
                // arrives after cancel is not parsed, though a 401 still opens the login page.
                if (!isCancelled() && alertsResponse.isSuccess()) {
                    OperationQueue.getParserQueue().addOperation(
                            new AlertsParser((JSONArray) alertsResponse.getData(), getContext()));
                } else if (alertsResponse.isAuthenticationError()) {
                    showLoginPage(getContext());
                    return;
                }
            }

            yield();

            // other configurations
            if (!isCancelled()) {
                Response configurationsResponse = Connection.get("equipment/configurations", null, getContext());
                if (!isCancelled() && configurationsResponse.isSuccess()) {
                    OperationQueue.getParserQueue().addOperation(
                            new ConfigurationParser((JSONObject) configurationsResponse.getData(), getContext()));
                } else if (configurationsResponse.isAuthenticationError()) {
                    showLoginPage(getContext());
                    return;
                }
            }

            yield();

            //user info and settings
            if (!isCancelled()) {
                Response userLoadResponse = Connection.get("user/profile", null, getContext());
                if (!isCancelled() && userLoadResponse.isSuccess()) {
                    OperationQueue.getParserQueue().addOperation(
                            new SettingsParser(Credentials.getInstance(getContext()).getUsername(), (JSONObject) userLoadResponse.getData(), getContext()));
                } else if (userLoadResponse.isAuthenticationError()) {
                    showLoginPage(getContext());
                    return;
                }
            }

            yield();

            if (!isCancelled() && equipmentArray != null) {
                long[] allIds = new long[equipmentArray.length()];
                for (int i = 0; i < allIds.length; i++) {
                    // Each equipment object's "id" is collected in the order of the equipment
                    // array.
                    allIds[i] = equipmentArray.getJSONObject(i).getInt("id");
                }

                // request equipment details in batches of 10 ids
                for (long[] ids : Utils.slice(allIds, 10)) {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // The whole long[] batch is passed as the single "id" parameter, and
                    // Connection.get decides how it is serialised.
                    parameters.put("id", ids);

                    Response equipmentDetailResponse = Connection.get("equipment/get", parameters, getContext());

                    if (!isCancelled() && equipmentDetailResponse.isSuccess()) {

                        OperationQueue.getParserQueue().addOperation(
                                new EquipmentDetailParser((JSONArray) equipmentDetailResponse.getData(), getContext()));
                    } else if (equipmentDetailResponse.isAuthenticationError()) {
                        showLoginPage(getContext());
                        return;
                    }

                    yield();
                }
            }
        } catch (MessagingException e) {
            throw new OperationException(e);
        } catch (JSONException e) {
            throw new OperationException(e);
        }

    }

}
