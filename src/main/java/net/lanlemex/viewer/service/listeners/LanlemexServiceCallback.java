package net.lanlemex.viewer.service.listeners;

import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.LanlemexService;

/**
 * Receives the answers of the journal server, on the main thread.
 */
public interface LanlemexServiceCallback {

    enum Error {
        NO_INTERNET_CONNECTION,
        SERVER_ERROR
    }

    void onBannerLoaded(LanlemexService.BannerResponse bannerResponse);

    void onNetworkJournalsLoaded(ServerDataJournal serverDataJournal);

    void onNetworkJournalsLoadingFailed(Error error);
}
