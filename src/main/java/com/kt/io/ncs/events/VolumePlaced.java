/*
 * Event payload for a newly placed share: name, type, size and backend host.
 */
package com.kt.io.ncs.events;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VolumePlaced {
    private String shareName;
    private String shareType;
    private String backendHost;
    private int size;
}
