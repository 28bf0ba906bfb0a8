/*
 * Event payload giving a share's new type and size on a backend.
 */
package com.kt.io.ncs.events;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QosModified {
    private String shareName;
    private String shareType;
    private String backendHost;
    private int size;
}
