/*
 * Holds one question of the day with its four answer texts, its date, the chosen answer and the
 * time it was chosen, as plain fields with getters and setters.
 */
package com.vellavan.wander2.model;

/**
 * A question of the day with four answers. answer is the chosen one (0 when unanswered) and
 * timestamp when it was chosen.
 */
public class Question {
    /**
     * The fields are package-private, so classes in this package can set them without the setters.
     */
    int id;
    /**
     * date and timestamp are kept as raw strings; nothing here parses them or checks their format.
     */
    String question, answer1, answer2, answer3, answer4, date;
    int answer;
    String timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public void setAnswer3(String answer3) {
        this.answer3 = answer3;
    }

    public String getAnswer4() {
        return answer4;
    }

    public void setAnswer4(String answer4) {
        this.answer4 = answer4;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getAnswer() {
        return answer;
    }

    /**
     * No range check is made; any int is stored as the chosen answer.
     */
    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
