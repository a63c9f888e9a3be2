package com.rentevio.ik;

public interface OnEventListener {
    /**
     * PPT, video and audio events share one signature: the document or media id, begin and end
     * times (end is -1 at the start) and the school, classroom and teacher ids.
     */
    void onPPTEvent(String id, long beginTime, long endTime, String schoolId, String classroomId, String teacherId);
    void onVideoEvent(String id, long beginTime, long endTime, String schoolId, String classroomId, String teacherId);
    void onAudioEvent(String id, long beginTime, long endTime, String schoolId, String classroomId, String teacherId);

    void onResumePadScreen();
    void onResumePcScreen();
}
