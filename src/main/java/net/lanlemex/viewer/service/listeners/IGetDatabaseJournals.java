package net.lanlemex.viewer.service.listeners;

import android.support.v4.util.Pair;

import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;

/**
 * Receives the journals stored in the database, on the main thread: first with their series, then
 * alone.
 */
public interface IGetDatabaseJournals {

    void onDatabaseJournalsAndSeriesLoaded(Pair<List<Journal>, List<Series>> journalAndSeries);

    void onDatabaseJournalsLoaded(List<Journal> journals);
}
