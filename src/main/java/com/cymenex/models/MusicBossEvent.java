/*
 * Queued event that hands track data to the music use case. It needs a connected watch but neither
 * auth nor location, and it disallows duplicate copies in the queue.
 */
package com.cymenex.models;

import com.cymenex.background.CymenexEvent;
import com.cymenex.background.CymenexService;

public class MusicBossEvent extends CymenexEvent {

    MusicBossEventData eventData;
    public MusicBossEvent(MusicBossEventData eventData) {
        this.eventData = eventData;
    }

    @Override
    public boolean needsAuth() {
        return false;
    }

    @Override
    public boolean needsWatch() {
        return true;
    }

    @Override
    public boolean needsLocation() {
        return false;
    }

    @Override
    public boolean allowQueuedDuplicates() {
        return false;
    }

    @Override
    public void execute(CymenexService cymenexService) {
        cymenexService.getPebbleManager().getMusicBossUseCase().onEvent(eventData);
    }
}
