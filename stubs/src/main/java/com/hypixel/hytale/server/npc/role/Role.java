// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.math.vector.Vector3d;

/** What an NPC is; the world moves the NPC by the forces added to it, once each tick. */
public final class Role {
    private final String roleId;
    private Vector3d force;

    public Role(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    /** source says who pushes; the stand-in does not need it. */
    public synchronized void addForce(Vector3d force, Object source) {
        this.force = this.force != null ? this.force.add(force) : force;
    }

    /** The forces added since the last call, or null when there were none. */
    public synchronized Vector3d takeForce() {
        Vector3d taken = force;
        force = null;
        return taken;
    }
}
