package net.lanlemex.viewer.ui.adapters;

import net.lanlemex.viewer.data.model.server.Journal;

/**
 * Handles the actions picked on a journal of the journals views.
 */
public interface JournalsViewAdapterCallback {

    enum JournalAction {
        DOWNLOAD, BUY, SUBSCRIBE, CANCEL_DOWNLOAD, OPEN, DELETE
    }

    void onTopJournalAction(JournalAction action, Journal journal);
}
