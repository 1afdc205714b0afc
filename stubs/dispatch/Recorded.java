/*
 * Stand-in for the dispatch server: one message that a device sent to it (or "Ack" with the serial it acknowledged).
 */
package dispatch;

public final class Recorded {
    public final String deviceId;
    public final String type;
    public final String jobId;
    public final String body;

    public Recorded(String deviceId, String type, String jobId, String body) {
        this.deviceId = deviceId;
        this.type = type;
        this.jobId = jobId;
        this.body = body;
    }

    @Override
    public String toString() {
        return deviceId + " " + type + (jobId != null ? " " + jobId : "");
    }
}
