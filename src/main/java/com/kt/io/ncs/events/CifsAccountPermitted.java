/*
 * Event payload naming a share, its type and its backend host.
 */
package com.kt.io.ncs.events;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CifsAccountPermitted {
    private String shareName;
    private String shareType;
    private String backendHost;
}
