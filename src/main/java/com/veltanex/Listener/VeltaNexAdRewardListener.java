package com.veltanex.Listener;

import com.veltanex.Model.VeltaNexAdReward;

/**
 * Callback receiving a VeltaNexAdReward object when a reward event fires.
 */
public interface VeltaNexAdRewardListener {

    // reward event
    public void onVeltaNexAdReward(VeltaNexAdReward adReward);
}
