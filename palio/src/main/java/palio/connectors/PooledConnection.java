package palio.connectors;

import palio.PalioException;

/**
 *  A pooled connection owned by a <code>PooledConnector</code>.
 */
abstract
class PooledConnection {

  protected final PooledConnector connector;
  /*
   *  Nesting level of dedicated (transactional) use
   */
  private int dedicated;
  private boolean opened;


  /**
   *  Constructor for the PooledConnection object
   */
  PooledConnection(PooledConnector connector) {
    this.connector = connector;
  }


  void init() { opened = true; dedicated = 0; }

  /**
   *  Gets the connector attribute of the PooledConnection object
   *
   * @return    The connector value
   */
  PooledConnector getConnector() { return connector; }

  void increaseDedicated() throws PalioException {
    // setDedicated runs only on the step from 0 to 1 and before counting, so if it throws the
    // level stays 0 and nested calls never repeat it.
    if (dedicated == 0) this.setDedicated();
    dedicated++;
  }


  int decreseDedicated() {
    // unsetDedicated runs only when the outermost level is released; the returned value is the
    // remaining level, 0 once freed.
    if (dedicated == 1) this.unsetDedicated();
    return --dedicated;
  }


  /**
   *  Checks if is dedicated
   *
   * @return    The dedicated value
   */
  boolean isDedicated() { return (dedicated > 0); }

  int dedicatedLevel() { return dedicated; }

  /**
   *  Checks if is open
   *
   * @return    The open value
   */
  boolean isOpen() { return opened; }


  final void refresh() throws Exception { connector.refreshConnection(this); }

  protected abstract void setDedicated() throws PalioException;

  protected abstract void unsetDedicated();

  protected abstract void closeExtend();

  protected abstract void resetExtend();

  final void reset() {
    // The level is zeroed here without calling unsetDedicated.
    dedicated = 0;
    this.resetExtend();
  }

  final void close() {
    opened = false;
    this.closeExtend();
  }
}
