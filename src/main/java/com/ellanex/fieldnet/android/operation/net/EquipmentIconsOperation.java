/*
 * Downloads the missing icon of each stored GeneralIO equipment record and caches it in
 * ImageDataDAO, keyed by its icon path. An icon is fetched only when no non-empty cached bytes
 * exist, and it is stored only if BitmapFactory can decode it, so an invalid download is tried
 * again on the next run. The ids of equipment whose icons were saved are collected and, after the
 * loop, sent in one EQUIPMENT_DETAIL_UPDATE broadcast.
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
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.ImageDataDAO;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EquipmentIconsOperation extends Operation {

    public EquipmentIconsOperation(Activity context) {
        super(context);
    }

    @Override
    public void main() throws OperationException {
        Set<Long> updatedIcons = new HashSet<Long>();

        SQLiteDatabase database = DAO.getInstance().getDatabase(getContext());

        // The EquipmentDAO read is filtered by the GeneralIO class name, and the cast below relies
        // on that.
        for (Equipment equipmentEntry : DAO.getInstance().getDAO(EquipmentDAO.class).read(GeneralIO.class.getName(), database)) {
            // Returning here skips the final broadcast, so icons saved before cancellation are
            // stored but not announced.
            if (isCancelled()) {
                return;
            }

            try {
                GeneralIO equipmentIO = (GeneralIO) equipmentEntry;

                if (equipmentIO.getIconPath() != null && equipmentIO.getIconPath().length() > 0) {
                    // Check to see if the icon already exists
                    byte[] imageData = DAO.getInstance().getDAO(ImageDataDAO.class).read(equipmentIO.getIconPath(), database);

                    if (imageData == null || imageData.length == 0) {
                        imageData = Connection.get(equipmentIO.getIconPath(), getContext());

                        if (imageData != null && imageData.length > 0) {
                            // validate that it's a valid image
                            Bitmap image = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));
                            if (image == null) {
                                Log.w(getClass().getName(), "invalid equipment bitmap for " + equipmentIO.getIconPath());
                            } else {
                                DAO.getInstance().getDAO(ImageDataDAO.class).create(equipmentIO.getIconPath(), imageData, database);

                                updatedIcons.add(equipmentIO.getId());
                            }
                        }
                    }
                }
            } catch (MessagingException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }

            yield();
        }

        if (!updatedIcons.isEmpty()) {
            Intent icon_intent = new Intent("EQUIPMENT_DETAIL_UPDATE");

            // The set is copied into a primitive array and sorted, so receivers get each id once
            // in ascending order; {12, 5, 9} becomes [5, 9, 12].
            long[] updatedArray = new long[updatedIcons.size()];

            int index = 0;
            for (Long id : updatedIcons) {
                updatedArray[index] = id;
                index++;
            }

            Arrays.sort(updatedArray);

            icon_intent.putExtra("equipment", updatedArray);

            getContext().sendBroadcast(icon_intent);
        }
    }


}
