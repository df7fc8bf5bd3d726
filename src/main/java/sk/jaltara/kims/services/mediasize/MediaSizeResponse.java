/*
 * Holds the minimum and maximum size for image, video and sound media as plain longs.
 * MediaSizeResponseResultConverter fills it and MediaSizeManager.isValid reads it, comparing the
 * values with file lengths in kilobytes.
 */
package sk.jaltara.kims.services.mediasize;

public class MediaSizeResponse {

    /**
     * All six bounds stay 0 until a setter runs. With a max of 0, isValid rejects every existing
     * file, since every length is at least 0.
     */
    private long imageMin;
    private long imageMax;
    private long videoMin;
    private long videoMax;
    private long soundMin;
    private long soundMax;

    public long getImageMax() {
        return imageMax;
    }

    public long getImageMin() {
        return imageMin;
    }

    public long getSoundMax() {
        return soundMax;
    }

    public long getSoundMin() {
        return soundMin;
    }

    public long getVideoMax() {
        return videoMax;
    }

    public long getVideoMin() {
        return videoMin;
    }

    public void setImageMax(long imageMax) {
        this.imageMax = imageMax;
    }

    public void setImageMin(long imageMin) {
        this.imageMin = imageMin;
    }

    public void setSoundMax(long soundMax) {
        this.soundMax = soundMax;
    }

    public void setSoundMin(long soundMin) {
        this.soundMin = soundMin;
    }

    public void setVideoMax(long videoMax) {
        this.videoMax = videoMax;
    }

    public void setVideoMin(long videoMin) {
        this.videoMin = videoMin;
    }

}
