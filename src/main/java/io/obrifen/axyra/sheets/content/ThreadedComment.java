package io.obrifen.axyra.sheets.content;

import java.util.List;

/**
 * A read-only snapshot of one threaded comment: author, timestamp, replies, and the resolved flag.
 *
 * @param id         the comment id
 * @param author     author display name
 * @param text       the comment text
 * @param timestamp  creation timestamp, as stored
 * @param resolved   whether the thread is marked resolved
 * @param replies    the reply comments
 */
public record ThreadedComment(
        String id,
        String author,
        String text,
        String timestamp,
        boolean resolved,
        List<ThreadedComment> replies) {}
