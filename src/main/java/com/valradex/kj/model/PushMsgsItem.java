package com.valradex.kj.model;

import java.io.Serializable;

/**
 * Named by another model's field; nothing reads its content.
 */
public class PushMsgsItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
