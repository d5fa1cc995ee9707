/*
 * Fills the image cache with the icon of each stored GPIOType that has an icon path. Only icons
 * without non-empty cached bytes are downloaded, and only those BitmapFactory can decode are
 * stored. After the loop a CONFIGURATION_UPDATE broadcast is sent, even when nothing was
 * downloaded.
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
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.GPIOTypeDAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;
import com.ellanex.fieldnet.android.model.GPIOType;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;

import java.io.ByteArrayInputStream;

public class GPIOIconsOperation extends Operation {

    public GPIOIconsOperation(Activity context) {
        super(context);
    }

    @Override
    public void main() throws OperationException {
        SQLiteDatabase database = DAO.getInstance().getDatabase(getContext());

        for (GPIOType configurationEntry : DAO.getInstance().getDAO(GPIOTypeDAO.class).read(database)) {
            // Returning on cancel also skips the final broadcast.
            if (isCancelled()) {
                return;
            }

            try {
                // Only a null icon path is skipped; an empty string still goes to the cache lookup
                // and to Connection.get.
                if (configurationEntry.getIconPath() != null) {
                    // Check to see if the icon already exists
                    byte[] imageData = DAO.getInstance().getDAO(ImageDataDAO.class).read(configurationEntry.getIconPath(), database);

                    if (imageData == null || imageData.length == 0) {
                        imageData = Connection.get(configurationEntry.getIconPath(), getContext());

                        if (imageData != null && imageData.length > 0) {
                            // validate that it's a valid image
                            Bitmap image = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));
                            if (image == null) {
                                Log.w(getClass().getName(), "invalid Configuration - gpioTypes bitmap for " + configurationEntry.getIconPath());
                            } else {
                                DAO.getInstance().getDAO(ImageDataDAO.class).create(configurationEntry.getIconPath(), imageData, database);
                            }
                        }
                    }
                }
            } catch (MessagingException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }

            // yield() runs after every entry, including those skipped for having no icon.
            yield();
        }

        // let the dashboard know that some icons were updated
        getContext().sendBroadcast(new Intent("CONFIGURATION_UPDATE"));
    }

}
