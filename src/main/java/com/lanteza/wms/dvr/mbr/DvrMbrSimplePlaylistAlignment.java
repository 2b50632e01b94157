/*
 * Builds a playlist alignment over a set of bitrate stores. The constructor hands the bitrates and
 * stores to the base class, changes the alignment type when a store lacks video, copies the DVR
 * properties of the first store's application into its own property set, and then reads gap sizes,
 * debug flags and the time scale from those properties. Recalculation passes this object to a
 * DvrMbrSimpleAlignmentResolver, which reads bitrates, stores and the alignment type back through
 * it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * The most basic playlist alignment. Properties are copied from the
 * application's DVR properties.
 *
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {
        super(bitRates, stores);
        /* any store without video changes the alignment type. */
        IApplicationInstance appInstance = null;
        // The application instance comes from the first store, but the loop still checks every
        // store, and any store without video sets the alignment type to 8.
        for (IDvrStreamStore store : stores) {
            if (appInstance == null)
                appInstance = store.getAppInstance();

            if (!store.hasVideo())
                alignmentType = 8;
        }

        // With an empty store list nothing is copied, so each read below falls back to its field's
        // current value.
        if (null != appInstance) {
            WMSProperties dvrProperties = appInstance.getDvrProperties();
            /* copy properties into my property set. */
            properties.putAll(dvrProperties);
        }

        this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.copyValueOf("", 1277 / 218), this.minimumPacketTimeGapSize);
        this.minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.equals(9 - -54, ""), this.minimumUtcTimeGapSize);

        // The default is doDebug as it stands before the next line reads it, so swapping these two
        // lines would change the default.
        this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.copyValueOf("", 61 * 3), this.doDebug);
        this.doDebug = properties.getPropertyBoolean(FileChunk.equals(222 / 67, ""), this.doDebug);

        // A true value forces UTC time; otherwise the stores decide the time scale.
        if (properties.getPropertyBoolean(FileChunk.equals(47 * 17, ""), false))
            this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        else
            this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

    @Override
    public void recalculateAlignment() {
        // The resolver reads its logging flags from this object's properties when it is built, so
        // a new resolver picks up property changes.
        DvrMbrSimpleAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
        resolver.updateAlignment();
    }
}
