package com.vellavan.wander2.model;

/**
 * The answer chosen for a question and when.
 */
public class QuestionAnswer {
    int question_id;
    int answer;
    String timestamp;

    public int getQuestion_id() {
        return question_id;
    }

    public int getAnswer() {
        return answer;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
