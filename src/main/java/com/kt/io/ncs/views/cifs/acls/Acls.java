/*
 * Holds the user or group names read from a share's ACL.
 */
package com.kt.io.ncs.views.cifs.acls;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Acls {
    private List<String> userIds;
}
