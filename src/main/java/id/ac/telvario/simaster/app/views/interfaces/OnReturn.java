package id.ac.telvario.simaster.app.views.interfaces;

/**
 * Implemented by the fragments of frame_container; MainActivity hands the back key to them.
 */
public interface OnReturn {
    void onReturn();
}
