// Stand-in for AndEngine (org.andengine): the vertex buffer manager, a plain object since nothing is rendered; written for this program's calls.
package org.andengine.opengl.vbo;

/**
 * Empty: tracks no buffers, unlike AndEngine's.
 */
public class VertexBufferObjectManager {
}
