/*
 * Downloads and caches an icon for each stored plan that has an icon path, then broadcasts
 * CONFIGURATION_UPDATE. Configurations and their plans are read from the local database. An icon
 * is fetched only when the ImageDataDAO has no bytes for that path, and it is stored under the
 * same path only if the bytes decode as a bitmap.
 */
package com.ellanex.fieldnet.android.operation.net;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;

import java.io.ByteArrayInputStream;

public class PlanIconsOperation extends Operation {

    public PlanIconsOperation(Activity context) {
        super(context);
    }

    @Override
    public void main() throws OperationException {
        // Only plans already parsed and saved locally are considered, so icons for plans the
        // server sent but that were never stored are not fetched.
        SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
        for (Configuration configuration : DAO.getInstance().getDAO(ConfigurationDAO.class).read(db)) {
            for (Plan plan : configuration.getPlans()) {
                // Cancelling returns at once, so the CONFIGURATION_UPDATE broadcast at the end is
                // not sent.
                if (isCancelled()){
                    return;
                } 
                
                try {
                    if (plan.getIconPath() != null) {
                        // check to see if we already have the icon saved locally... there's no reason 
                        // to download it if we already have it  
                        byte[] blob = DAO.getInstance().getDAO(ImageDataDAO.class).read(plan.getIconPath(), db);
                        if (blob == null || blob.length == 0) {
                            // Reached only when the cache holds no entry or a zero-length entry
                            // for this path; the icon path itself is passed as the download
                            // location.
                            blob = Connection.get(plan.getIconPath(), getContext());
                            if (blob != null && blob.length > 0) {
                                // Decoding is only a check: the raw bytes, not the bitmap, are
                                // cached. Bytes that fail to decode are logged and not stored, so
                                // a later run tries the download again.
                                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
                                if (bitmap == null) {
                                    Log.w(getClass().getName(), "invalid Configuration - plan bitmap for " + plan.getIconPath());
                                } else {
                                    DAO.getInstance().getDAO(ImageDataDAO.class).create(plan.getIconPath(), blob, db);
                                }
                            }
                        }
                    }
                } catch (MessagingException e) {
                    // A failed download is only logged, and the loop goes on to the next plan.
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
                yield();
            }
        }
        getContext().sendBroadcast(new Intent("CONFIGURATION_UPDATE"));
    }

}
