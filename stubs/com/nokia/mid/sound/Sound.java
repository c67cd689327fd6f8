package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound player, which no registry serves. It makes no noise and
 * keeps only whether it plays: getState() answers 0 while the sound plays and 1 once it is
 * stopped. A phone brings the real class.
 */
public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        this.state = 0;
    }

    public int getState() {
        return this.state;
    }

    public void stop() {
        this.state = 1;
    }
}
