// Stand-in for AndEngine (org.andengine): a drawable entity (nothing is drawn; the blend function is only kept), written for this program's calls.
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class Shape extends Entity {
    private final VertexBufferObjectManager mVertexBufferObjectManager;
    private int mBlendFunctionSource;
    private int mBlendFunctionDestination;

    protected Shape(float pX, float pY, float pWidth, float pHeight, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, pWidth, pHeight);
        mVertexBufferObjectManager = pVertexBufferObjectManager;
    }

    public void setBlendFunction(int pBlendFunctionSource, int pBlendFunctionDestination) {
        mBlendFunctionSource = pBlendFunctionSource;
        mBlendFunctionDestination = pBlendFunctionDestination;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mVertexBufferObjectManager;
    }
}
