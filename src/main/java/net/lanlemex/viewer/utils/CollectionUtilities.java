/*
 * Groups journals for display into ordered maps, either by series or by the year they were
 * published, newest year first. Both groupings build a LinkedHashMap but return it typed as
 * HashMap, so iterating the result keeps insertion order. Two small helpers test a list for null
 * or empty and find a map key by its value.
 */
package net.lanlemex.viewer.utils;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;

public class CollectionUtilities {

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Scans entries in the map's iteration order and returns the key of the first entry whose
     * value equals the given one, or null if none does. The value must be non-null because equals
     * is called on it.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }


    public static Pair<List<Journal>, HashMap<Long, List<Journal>>> sortedJournalGroups(List<Journal> journals,
                                                                                        List<Series> series) {
        // Each series id is inserted first with an empty list, in list order. Every series
        // therefore gets a group even with no journals, and its position is fixed before any
        // journal is seen.
        HashMap<Long, List<Journal>> journalGroupsMap = new LinkedHashMap<>();
        for (Series group : series) {
            journalGroupsMap.put(group.getId(), new ArrayList<Journal>());
        }

        for (Journal journal : journals) {
            long seriesId = journal.getSeries();

            // A journal whose series id is not among the series gets a new group appended after
            // them, and -1 is grouped the same way under key -1. Example: series 5, 7 and journals
            // in series 7, -1, 9 give the order 5:[], 7:[a], -1:[b], 9:[c].
            if (seriesId != -1L) {
                List<Journal> journalGroup = journalGroupsMap.get(seriesId);
                if (journalGroup != null) {
                    journalGroup.add(journal);
                } else {
                    journalGroup = new ArrayList<>();
                    journalGroup.add(journal);
                    journalGroupsMap.put(seriesId, journalGroup);
                }
            } else {
                final List<Journal> otherJournals = journalGroupsMap.get(seriesId);

                if (otherJournals != null) {
                    otherJournals.add(journal);
                } else {
                    final List<Journal> newOtherJournals = new ArrayList<>();
                    newOtherJournals.add(journal);
                    journalGroupsMap.put(seriesId, newOtherJournals);
                }
            }
        }

        // The first element of the pair is the input list itself, unchanged.
        return new Pair<>(journals, journalGroupsMap);
    }

    public static HashMap<Long, List<Journal>> sortedDateJournalGroups(List<Journal> journals) {
        // A first pass collects the distinct years in a TreeSet, so the keys can be inserted
        // newest first. Dates in 2015, 2017 and 2015 give the keys 2017 then 2015.
        final NavigableSet<Long> years = new TreeSet<>();
        HashMap<Long, List<Journal>> journalGroupsMap = new LinkedHashMap<>();
        // Uses the default time zone of Calendar.getInstance, and the one instance is reused for
        // every date in both passes.
        final Calendar calendar = Calendar.getInstance();

        for (Journal journal : journals) {
            calendar.setTimeInMillis(StringUtilities.getDateFromString(journal.getPublishedDate()).getTime());
            years.add((long)calendar.get(Calendar.YEAR));
        }

        for (Long year : years.descendingSet()) {
            journalGroupsMap.put(year, new ArrayList<Journal>());
        }

        // The second pass parses each date again and appends the journal to its year's list,
        // keeping the input order within a year.
        for (Journal journal : journals) {
            calendar.setTimeInMillis(StringUtilities.getDateFromString(journal.getPublishedDate()).getTime());
            final long year = calendar.get(Calendar.YEAR);

            List<Journal> journalGroup = journalGroupsMap.get(year);
            if (journalGroup != null) {
                journalGroup.add(journal);
            } else {
                journalGroup = new ArrayList<>();
                journalGroup.add(journal);
                journalGroupsMap.put(year, journalGroup);
            }
        }

        return  journalGroupsMap;
    }
}
